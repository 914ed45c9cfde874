package app.reward;

// Re-fetches offers every 15 minutes unless the manager is paused.
class RefreshTask implements Runnable {
    final OfferManager manager;

    RefreshTask(OfferManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Reschedules itself even while paused, so the loop never stops once started.
        if (!this.manager.isPaused) {
            this.manager.fetchOffers(null);
        }
        manager.handler.postDelayed(this, 15 * 60 * 1000);
    }
}
