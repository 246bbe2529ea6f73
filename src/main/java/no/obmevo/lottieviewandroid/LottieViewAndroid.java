/*
 * Wraps a Lottie animation view so a host can load an animation from an app asset, control
 * playback and repeat behaviour, and embed the view through getView. The constructor builds a
 * full-size view that loops forever by default and sends composition failures to the callback.
 * setAnimation loads the asset asynchronously and starts playback once it has loaded.
 */
package no.obmevo.lottieviewandroid;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;

public class LottieViewAndroid {

    private final LottieAnimationView lottieAnimationView;
    private final Context _context;
    private final LottieSdkCallback lottieSdkCallback;

    public LottieViewAndroid(Context context, LottieSdkCallback lottieSdkCallback) {
        _context = context;

        lottieAnimationView = new LottieAnimationView(context);
        this.lottieSdkCallback = lottieSdkCallback;
        // Endless restart looping is the default, so a loaded animation plays continuously unless
        // another loop mode is chosen.
        setLoopModeLoop();
        lottieAnimationView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only the throwable's localized message reaches the callback.
        lottieAnimationView.setFailureListener(lottieCompositionThrowable -> {
            lottieSdkCallback.onFailure(lottieCompositionThrowable.getLocalizedMessage());
        });

        // These callbacks only print lifecycle events to standard output, and nothing is forwarded
        // to the callback.
        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                System.out.println("Animation: start");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                System.out.println("Animation: end");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                System.out.println("Animation: cancel");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                System.out.println("Animation: repeat");
            }
        });

    }


    public void setAnimation(String assetName) {

        // The composition is applied and played inside the success listener, so playback begins
        // only after loading finishes, using whatever loop mode is set by then.
        LottieCompositionFactory.fromAsset(_context, assetName)
                .addListener(lottieComposition -> {
                    System.out.println("Loaded Source:" + lottieComposition.getBounds() + " " + lottieComposition.toString());
                    lottieAnimationView.setComposition(lottieComposition);
                    lottieAnimationView.playAnimation();
                })
                .addFailureListener(throwable -> {
                    throwable.printStackTrace();
                    lottieSdkCallback.onFailure(throwable.getLocalizedMessage());
                });
    }

    public void playLottieAnimation() {
        lottieAnimationView.playAnimation();
    }

    public void stopAnimation() {
        lottieAnimationView.pauseAnimation();
    }

    public void setLoopModePlayOnce() {
        lottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        // A repeat count of zero plays the animation once.
        lottieAnimationView.setRepeatCount(0);
    }

    public void setLoopModeLoop() {
        lottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
    }

    public void setLoopModeAutoReverse() {
        lottieAnimationView.setRepeatMode(LottieDrawable.REVERSE);
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
    }

    /**
     * The count is extra runs after the first, so 2 plays three times; a null Integer fails when
     * unboxed.
     */
    public void setLoopModeRepeat(Integer repeatCount) {
        lottieAnimationView.setRepeatMode(LottieDrawable.RESTART);
        lottieAnimationView.setRepeatCount(repeatCount);
    }

    public void setLoopModeRepeatReverse(Integer repeatCount) {
        // REVERSE flips direction on each repeat, so a count of 1 plays forward and then backward.
        lottieAnimationView.setRepeatMode(LottieDrawable.REVERSE);
        lottieAnimationView.setRepeatCount(repeatCount);
    }

    public View getView() {
        return lottieAnimationView;
    }

}
