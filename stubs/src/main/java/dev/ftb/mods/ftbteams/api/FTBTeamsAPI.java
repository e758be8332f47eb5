// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.FTBTeamsAPI: the entry point to the team manager,
// which the host loads while a server runs (setManager) and unloads afterwards.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {}

    public static API api() {
        return API;
    }

    public static final class API {
        private volatile TeamManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            TeamManager current = manager;
            if (current == null) {
                throw new IllegalStateException("FTB Teams manager is not loaded");
            }
            return current;
        }

        public void setManager(TeamManager manager) {
            this.manager = manager;
        }
    }
}
