package com.ralnoro.ia.android.sdk;

public enum TagProcessResult {
  success,noHtmlContent,noExpectedTags,contentParseFailure
}
