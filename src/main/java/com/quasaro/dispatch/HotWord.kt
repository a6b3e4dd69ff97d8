package com.quasaro.dispatch

/**
 * A hot word for STT.
 */
class HotWord
