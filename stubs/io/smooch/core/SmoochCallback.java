// Stand-in for io.smooch.core.SmoochCallback (Smooch chat service, not rebuilt).
package io.smooch.core;

public interface SmoochCallback {
    void run(Response response);

    class Response {
        private final int mStatus;

        Response(int status) {
            mStatus = status;
        }

        @Override
        public String toString() {
            return "Response{status=" + mStatus + "}";
        }
    }
}
