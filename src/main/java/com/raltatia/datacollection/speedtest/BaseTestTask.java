/*
 * Gives speed test tasks the shared plumbing for the result and the listener. setListener must be
 * called before any notify method, because each one calls the listener directly. startTask stores
 * the TestResult that those calls pass on.
 */
package com.raltatia.datacollection.speedtest;

/**
 * One task of the speed test chain. It works on the shared TestResult and tells its TestListener
 * when it starts, reports progress, completes or fails.
 */
abstract class BaseTestTask {

    TestResult result;
    private TestListener listener;

    void setListener(TestListener listener) {
        this.listener = listener;
    }

    void startTask(TestResult result) {
        // startTask only forwards to start, so an override of start that skips this version leaves
        // result unset for the notifiers.
        start(result);
    }

    void start(TestResult result) {
        this.result = result;
    }

    void prepareTest() {
        notifyStarted();
    }

    void finishTest() {
        completeTest();
    }

    void notifyStarted() {
        // If no listener was set, this throws NullPointerException, and so do the other three
        // notifiers.
        listener.onTestStarted(result);
    }

    void reportResult() {
        listener.onTestStopped(result);
    }

    void completeTest() {
        listener.onTestComplete(result);
    }

    void failTest() {
        listener.onTestError(result);
    }

    /**
     * Hears the events of a task.
     */
    interface TestListener {
        void onTestComplete(TestResult result);

        void onTestStarted(TestResult result);

        void onTestStopped(TestResult result);

        void onTestError(TestResult result);
    }
}
