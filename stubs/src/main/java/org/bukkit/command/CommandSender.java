// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Server;

/** Whoever runs a command or gets chat: a player, the console or a command block. */
public abstract class CommandSender implements Audience {

    private final Server server;
    private final String name;
    private final List<String> messages = new ArrayList<>();

    protected CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean hasPermission(String permission);

    /** Shows {@code message} as plain text, each link it opens following as {@code (link: URL)}. */
    @Override
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        StringBuilder links = new StringBuilder();
        render(message, text, links);
        String shown = text.append(links).toString();
        messages.add(shown);
        server.output(name + " chat: " + shown);
    }

    /** The chat messages this sender got, in order, as {@link #sendMessage} shows them. */
    public List<String> getMessages() {
        return messages;
    }

    /** The server this sender is on. */
    protected Server getServer() {
        return server;
    }

    private static void render(Component component, StringBuilder text, StringBuilder links) {
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.content());
        }
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) {
            links.append(" (link: ").append(click.value()).append(')');
        }
        for (Component child : component.children()) {
            render(child, text, links);
        }
    }
}
