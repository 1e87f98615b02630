// A screen the game waits on in state 14 until getState() returns 2 (LeagueClient is the one).
public interface Loader {
	int getState();
}
