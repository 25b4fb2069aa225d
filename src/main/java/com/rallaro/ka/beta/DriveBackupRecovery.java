package com.rallaro.ka.beta;

final class DriveBackupRecovery {
    static class Failure extends Exception {
        final int code;
        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Operations {
        boolean available();
        boolean probeComplete() throws Failure;
        void transfer() throws Failure;
        boolean restartUsed();
        boolean resetComplete() throws Failure;
    }

    static boolean shouldPause(int code) {
        return code == 0 || code == 408 || code == 423 || code == 429 || code >= 500;
    }

    /**
     * Code 0 is excluded here even though shouldPause accepts it, so an unknown failure reaches
     * the completion probe in run.
     */
    static boolean stopWithoutReset(int code) {
        return code == 401 || code == 403 || code == 404 || code == 405 || (code != 0 && shouldPause(code));
    }

    /**
     * Makes at most two transfer attempts. A reset that reports incomplete leads to the second
     * attempt, and a failure there surfaces as code 422.
     */
    static void run(Operations operations) throws Failure {
        for (int attempt = 0; attempt < 2; attempt++) {
            try { operations.transfer(); return; } catch (Failure exception) {
                if (!operations.available()) throw new Failure(0, "PAUSED_OFFLINE");
                if (stopWithoutReset(exception.code)) throw exception;
                if (exception.code == 0 && operations.probeComplete()) return;
                if (operations.restartUsed() || attempt == 1) {
                    throw new Failure(422, "SKIPPED_AFTER_RESTART: " + exception.getMessage());
                }
                if (operations.resetComplete()) return;
            }
        }
    }
}
