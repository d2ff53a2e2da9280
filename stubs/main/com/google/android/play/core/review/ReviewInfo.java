package com.google.android.play.core.review;

/** Stand-in for Play Core's handle of a granted review flow. */
public class ReviewInfo {
}
