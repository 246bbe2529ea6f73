package obrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.Supplier;

import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.airbnb.lottie.LottieTaskIdleListenerImplementor;
import mono.com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation_AnimationListenerImplementor;
import priterio.LottieAnimationWrapper;
import tellalia.AndroidPiwikSdk;

@RunWith(RobolectricTestRunner.class)
public class WrapperRegistrationTest {

    private static void assertRegisteredOnceAndActivated(String managedType, Supplier<Object> create) {
        Object first = create.get();
        Object second = create.get();
        assertEquals(managedType, 1, Collections.frequency(Runtime.registered, managedType));
        assertTrue(TypeManager.activated.stream().anyMatch(o -> o == first));
        assertTrue(TypeManager.activated.stream().anyMatch(o -> o == second));
    }

    @Test
    public void eachWrapperRegistersItsManagedTypeOnceAndActivatesItsPeer() {
        Context context = RuntimeEnvironment.getApplication();
        assertRegisteredOnceAndActivated("LottieView.Platforms.Android.LottieAnimationWrapper, LottieView",
                () -> new LottieAnimationWrapper(context, message -> { }));
        assertRegisteredOnceAndActivated("PiwikSdk.AndroidPiwikSdk, PiwikSdk", AndroidPiwikSdk::new);
        assertRegisteredOnceAndActivated("ObmevoApp.WebAuthenticationCallbackActivity, ObmevoApp",
                () -> Robolectric.buildActivity(WebAuthenticationCallbackActivity.class).get());
        assertRegisteredOnceAndActivated("Com.Airbnb.Lottie.ILottieTaskIdleListenerImplementor, LottieView.Android",
                LottieTaskIdleListenerImplementor::new);
        assertRegisteredOnceAndActivated(
                "Com.Airbnb.Lottie.Animation.Keyframe.BaseKeyframeAnimation+IAnimationListenerImplementor, LottieView.Android",
                BaseKeyframeAnimation_AnimationListenerImplementor::new);
    }
}
