package stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Stand-in server part: what every entity has, a place, health, fire and tagged data. */
public abstract class StubEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final Map<String, Object> tags = new HashMap<>();
    private final PersistentDataContainer container = new PersistentDataContainer() {
        // Ignores the type argument and checks the key alone, unlike Bukkit, which also matches
        // the stored type.
        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return tags.containsKey(key.toString()); }

        // Stores the value as given under the key's text and ignores the type, where Bukkit
        // converts it through the type first.
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { tags.put(key.toString(), value); }
    };
    protected Location location;
    protected double health = 20;
    private boolean valid = true;
    private int fireTicks;

    protected StubEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public int getEntityId() { return entityId; }

    @Override
    public boolean isValid() { return valid; }

    public Location getLocation() { return location.clone(); }

    public double health() { return health; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return container; }

    /** The entity's persistent data, by key such as "tcfreecam:body-owner". */
    public Map<String, Object> tags() { return tags; }

    @Override
    public void remove() {
        valid = false;
        ((StubWorld) location.getWorld()).removeEntity(this);
    }

    @Override
    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { fireTicks = ticks; }

    void applyDamage(EntityDamageEvent event) { health = Math.max(0, health - event.getDamage()); }
}
