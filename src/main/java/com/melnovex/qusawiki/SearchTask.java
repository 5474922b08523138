/*
 * Runnable that, when run, calls search(true) on the activity given at construction.
 */
package com.melnovex.qusawiki;

class SearchTask implements Runnable {
    final SearchActivity activity;

    SearchTask(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.search(true);
    }
}
