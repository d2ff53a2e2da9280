/*
 * Asks Google Play for an in-app review and, once the review flow has finished, records that by
 * recreating an empty file at the given path. The file is written whatever the flow's outcome, but
 * not when the first review request fails.
 */
package com.renlatro.concertgrandpiano;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;

public class AppReviewRequestManager {
    public static void request(final Activity activity, final String reviewRequestFilePath){
        ReviewManager manager = ReviewManagerFactory.create(activity);

        Task<ReviewInfo> managerRequest = manager.requestReviewFlow();
        managerRequest.addOnCompleteListener( req -> {
            if (req.isSuccessful()){
                ReviewInfo reviewInfo = req.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(flowResult -> {
                    File reviewRequestFile = new File(reviewRequestFilePath);
                    if(reviewRequestFile.exists()){
                        // Deleting first lets createNewFile make a fresh file, since it does
                        // nothing when one already exists; a failure to create it is ignored.
                        reviewRequestFile.delete();
                    }

                    try {
                        reviewRequestFile.createNewFile();
                    } catch (IOException ioException) {
                    }
                });
            }
        });
    }
}
