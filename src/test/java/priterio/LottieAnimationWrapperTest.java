package priterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LottieAnimationWrapperTest {
    private final List<String> failures = new ArrayList<>();
    private LottieAnimationWrapper wrapper;
    private LottieAnimationView view;

    @Before
    public void setUp() {
        LottieTask.EXECUTOR = Runnable::run;
        wrapper = new LottieAnimationWrapper(RuntimeEnvironment.getApplication(), failures::add);
        view = (LottieAnimationView) wrapper.getView();
    }

    @Test
    public void loadsAnAssetAndPlaysIt() {
        wrapper.setAnimation("pulse.json");
        view.onVisibilityAggregated(true); // as its window shows the view
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(view.getComposition());
        assertTrue(view.getProgress() > 0f);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void loopModesSetRepeatModeAndCount() {
        wrapper.setLoopModePlayOnce();
        assertEquals(LottieDrawable.RESTART, view.getRepeatMode());
        assertEquals(0, view.getRepeatCount());
        wrapper.setLoopModeRepeatReverse(3);
        assertEquals(LottieDrawable.REVERSE, view.getRepeatMode());
        assertEquals(3, view.getRepeatCount());
        wrapper.setLoopModeRepeat(2);
        assertEquals(LottieDrawable.RESTART, view.getRepeatMode());
        assertEquals(2, view.getRepeatCount());
    }

    @Test
    public void aMissingAssetReachesTheCallback() {
        wrapper.setAnimation("missing.json");
        ShadowLooper.idleMainLooper();
        assertTrue(failures.contains("missing.json"));
    }
}
