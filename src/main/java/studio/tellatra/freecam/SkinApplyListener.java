/*
 * Subscribes to Floodgate's SkinApplyEvent on construction. It passes each usable skin, with the
 * player's correct UUID, to the given callback. close unsubscribes that same subscription.
 */
package studio.tellatra.freecam;

import java.util.UUID;
import java.util.function.BiConsumer;

import org.geysermc.event.PostOrder;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.event.FloodgateSubscriber;
import org.geysermc.floodgate.api.event.skin.SkinApplyEvent;

/** Forwards the skin Floodgate applies to a Bedrock player. */
final class SkinApplyListener implements AutoCloseable {
    private final FloodgateApi floodgateApi = FloodgateApi.getInstance();
    private final FloodgateSubscriber<SkinApplyEvent> skinSubscription;

    SkinApplyListener(BiConsumer<UUID, SkinTextures> applySkin) {
        this.skinSubscription = (FloodgateSubscriber<SkinApplyEvent>) floodgateApi.getEventBus().subscribe(
                SkinApplyEvent.class,
                event -> {
                    // For a cancelled event the current skin is forwarded instead of the proposed
                    // new one, so the callback gets the skin the player keeps.
                    SkinApplyEvent.SkinData skinData = event.isCancelled()
                            ? event.currentSkin()
                            : event.newSkin();
                    // A null skin or a blank value is skipped; the signature is passed on as
                    // given.
                    if (skinData == null || skinData.value().isBlank()) {
                        return;
                    }
                    applySkin.accept(
                            event.player().getCorrectUniqueId(),
                            new SkinTextures(skinData.value(), skinData.signature())
                    );
                },
                PostOrder.LAST
        );
    }

    @Override
    public void close() {
        floodgateApi.getEventBus().unsubscribe(skinSubscription);
    }
}
