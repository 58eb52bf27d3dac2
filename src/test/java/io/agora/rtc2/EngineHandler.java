/*
 * Reads an engine's handler field from inside its package for tests elsewhere.
 */
package io.agora.rtc2;

/** The test's view of the engine stand-in: the event handler the app created its engine with. */
public final class EngineHandler {

    private EngineHandler() {}

    public static IRtcEngineEventHandler of(RtcEngine engine) {
        return engine.handler;
    }
}
