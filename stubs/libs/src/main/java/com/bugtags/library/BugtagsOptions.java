/*
 * Stand-in for BugtagsOptions (com.bugtags.library), the option set of the Bugtags crash-report
 * service, which no registry serves. Written from MyApp's builder chain. The stand-in Bugtags
 * tracks nothing, so the options have nothing to switch and are not kept.
 */
package com.bugtags.library;

public class BugtagsOptions {

    public static class Builder {

        public Builder trackingLocation(boolean track) {
            return this;
        }

        public Builder trackingCrashLog(boolean track) {
            return this;
        }

        public Builder trackingConsoleLog(boolean track) {
            return this;
        }

        public Builder trackingUserSteps(boolean track) {
            return this;
        }

        public Builder trackingNetworkURLFilter(String filter) {
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions();
        }
    }
}
