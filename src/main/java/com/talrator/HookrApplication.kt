/*
 * Declares an Application subclass with no overrides, so it behaves exactly like the platform
 * Application.
 */
package com.talrator

import android.app.Application

class HookrApplication : Application()
