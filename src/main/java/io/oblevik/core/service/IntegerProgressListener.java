package io.oblevik.core.service;

public interface IntegerProgressListener {
    void nextStep(int current, int overall);

    class ProgressNotifier {

        private final IntegerProgressListener listener;
        private final int totalRows;
        int counter = 0;

        public ProgressNotifier(IntegerProgressListener listener, int totalRows) {
            this.listener = listener;
            this.totalRows = totalRows;
        }

        public void notifyProgress(int currentStep) {
            // currentStep is an increment, not a position, so counter is the cumulative total
            // reported.
            counter += currentStep;

            if (listener != null) {
                listener.nextStep(counter, totalRows);
            }
        }

        public void notifyFinish() {
            // Jumps the count to the total, then reports with a zero increment. With the unknown
            // sentinel the accumulated count is kept and reported as current.
            if (totalRows >= 0) {
                counter = totalRows;
            }
            notifyProgress(0);
        }


    }
}
