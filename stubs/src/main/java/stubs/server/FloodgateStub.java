package stubs.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.geysermc.event.PostOrder;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.event.FloodgateEventBus;
import org.geysermc.floodgate.api.event.FloodgateSubscriber;
import org.geysermc.floodgate.api.event.skin.SkinApplyEvent;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/** Stand-in for the floodgate plug-in: its API, its event bus, and the skins it applies to Bedrock players. */
public final class FloodgateStub implements FloodgateApi, FloodgateEventBus {
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<UUID, Skin> skins = new ConcurrentHashMap<>();

    @Override
    public FloodgateEventBus getEventBus() { return this; }

    @Override
    public <T> FloodgateSubscriber<T> subscribe(Class<T> eventClass, Consumer<T> consumer, PostOrder postOrder) {
        Subscription<T> subscription = new Subscription<>(eventClass, consumer, postOrder);
        subscriptions.add(subscription);
        subscriptions.sort(Comparator.comparing(Subscription::order));
        return subscription;
    }

    @Override
    public void unsubscribe(FloodgateSubscriber<?> subscriber) { subscriptions.remove(subscriber); }

    public int subscriptionCount() { return subscriptions.size(); }

    /** Floodgate applying a Bedrock player's skin: SkinApplyEvent goes to every subscriber; kept unless cancelled. */
    public void applySkin(Player player, String value, String signature) {
        UUID uuid = player.getUniqueId();
        SkinEvent event = new SkinEvent(() -> uuid, skins.get(uuid), new Skin(value, signature));
        for (Subscription<?> subscription : subscriptions) subscription.post(event);
        if (!event.isCancelled()) skins.put(uuid, event.newSkin);
    }

    private record Subscription<T>(Class<T> type, Consumer<T> consumer, PostOrder order) implements FloodgateSubscriber<T> {
        void post(Object event) { if (type.isInstance(event)) consumer.accept(type.cast(event)); }
    }

    private record Skin(String value, String signature) implements SkinApplyEvent.SkinData {}

    private static final class SkinEvent implements SkinApplyEvent {
        private final FloodgatePlayer player;
        private final Skin currentSkin;
        private final Skin newSkin;
        private boolean cancelled;

        SkinEvent(FloodgatePlayer player, Skin currentSkin, Skin newSkin) {
            this.player = player;
            this.currentSkin = currentSkin;
            this.newSkin = newSkin;
        }

        @Override
        public FloodgatePlayer player() { return player; }

        @Override
        public SkinData currentSkin() { return currentSkin; }

        @Override
        public SkinData newSkin() { return newSkin; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }
}
