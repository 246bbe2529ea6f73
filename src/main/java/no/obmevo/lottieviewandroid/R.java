package no.obmevo.lottieviewandroid;

public final class R {
}
