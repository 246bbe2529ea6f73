package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes object references to launched activities outside the intent object: the object is kept
 * in a static map and only its id is put into the intent.
 */
public abstract class LaggingActivity extends Activity {

  private static Map<Integer,Object> activityObjects = new HashMap<Integer, Object>();

  private static Object get(int key) {
    return activityObjects.get(key);
  }

  private static int nextActivityId = 0;

  private static int put(Object o) {
    int idx = nextActivityId++;
    activityObjects.put(idx,o);
    return idx;
  }

  private static void remove(int key) {
    if (activityObjects.get(key) != null) {
      activityObjects.remove(key);
    }
  }

  protected boolean softDestroy = false;

  private static final String ACTIVITY_ID = "ACTIVITY_ID";
  private int activityId;

  protected static void start(Context ctx, Class activityClass, Object obj) {
    if (!LaggingActivity.class.isAssignableFrom(activityClass)) {
      throw new RuntimeException("LaggingActivity.start: activityClass must be a subclass of LaggingActivity.");
    }
    int activityId = put(obj);
    Intent intent = new Intent(ctx,activityClass);
    intent.putExtra(ACTIVITY_ID,activityId);
    ctx.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activityId = getIntent().getIntExtra(ACTIVITY_ID,0);
    Object obj = get(activityId);
    // Without a registered object there is nothing to show
    if (obj == null) {
      finish();
    } else {
      onCreate(savedInstanceState,obj);
    }
  }

  abstract void onCreate(Bundle savedInstanceState, Object intentData);

  @Override
  protected void onDestroy() {
    if (!softDestroy) {
      remove(activityId);
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Back after its state was saved: a destroy from now on is a real one again
    softDestroy = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    softDestroy = true;
  }

}
