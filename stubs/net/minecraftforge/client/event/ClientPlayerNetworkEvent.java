// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent, not Forge: the
// joining and leaving of a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
