// Stand-in for Answers' content-view event: holds the id and name that Answers logs.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    private String mId;
    private String mName;

    public ContentViewEvent putContentId(String id) {
        mId = id;
        return this;
    }

    public ContentViewEvent putContentName(String name) {
        mName = name;
        return this;
    }

    @Override
    public String toString() {
        return "content view: name=" + mName + " id=" + mId;
    }
}
