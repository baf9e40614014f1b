// Stand-in for Flutter's MethodChannel: Flutter's engine is not part of this project and its embedding is
// not served by the registries. It holds only the member the project calls; the Dart side that answers
// it is the listener given to the constructor.
package io.flutter.plugin.common;

import java.util.function.BiConsumer;

public class MethodChannel {

    private final BiConsumer<String, Object> dartSide;

    public MethodChannel(BiConsumer<String, Object> dartSide) {
        this.dartSide = dartSide;
    }

    /** Hands the call on to the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        // Runs the listener at once, unlike Flutter, which sends the call asynchronously to the
        // engine.
        dartSide.accept(method, arguments);
    }
}
