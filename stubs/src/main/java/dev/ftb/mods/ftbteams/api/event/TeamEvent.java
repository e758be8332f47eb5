// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.event.TeamEvent: a team event and its listener lists.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TeamEvent {
    public static final Listeners<PlayerJoinedPartyTeamEvent> PLAYER_JOINED_PARTY = new Listeners<>();

    private final Team team;

    public TeamEvent(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    public static final class Listeners<T> {
        private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

        public void register(Consumer<T> listener) {
            listeners.add(listener);
        }

        public void post(T event) {
            listeners.forEach(listener -> listener.accept(event));
        }
    }
}
