package jp.co.jalmelin.mugenhr;

import org.junit.Test;

/**
 * The game's start, not a test (kept out of the test run; the README's start command
 * runs it): the stand-in servers of stubs/ started and the settings pointed at them (GameTest),
 * mugenhr launched as Android would, and what the start did printed.
 */
public class StartGame extends GameTest {
    @Test
    public void start() {
        startGame();
        waitUntil("the conversion and the banner and icon ads", () -> oneTag.received().size() == 1
                && ads.received().stream().filter(r -> r.contains("/spot/1?") || r.contains("/spot/2?")).count() == 2);

        System.out.println("== mugenhr started: " + activity.getWindow().getDecorView().findViewById(android.R.id.content));
        System.out.println("== native calls the game received:");
        nativeCalls().forEach(call -> System.out.println("  " + call));
        System.out.println("== requests the OneTag conversion stand-in received:");
        oneTag.received().forEach(request -> System.out.println("  " + request));
        System.out.println("== requests the AdBoost ad server stand-in received (bodies cut):");
        ads.received().forEach(request -> System.out.println("  " + request.substring(0, Math.min(request.length(), 110))));
        System.out.println("== requests the Facebook Graph stand-in received:");
        graph.received().forEach(request -> System.out.println("  " + request));
    }
}
