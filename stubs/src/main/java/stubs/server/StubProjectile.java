package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in server part: a projectile, such as an arrow, and who shot it. */
public final class StubProjectile extends StubEntity implements Projectile {
    private final ProjectileSource shooter;

    public StubProjectile(ProjectileSource shooter, Location location) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() { return shooter; }
}
