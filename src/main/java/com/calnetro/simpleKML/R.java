package com.calnetro.simpleKML;

public final class R {
}
