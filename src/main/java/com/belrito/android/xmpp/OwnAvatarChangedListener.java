/*
 * Argument-free callback, so the listener learns only that the avatar changed.
 */
package com.belrito.android.xmpp;

/**
 * Told when the user's own avatar changes (OwnAvatarManager).
 */
public interface OwnAvatarChangedListener {

    void onAvatarChanged();
}
