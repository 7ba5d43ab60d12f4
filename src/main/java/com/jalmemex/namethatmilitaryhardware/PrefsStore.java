/*
 * Wraps a SharedPreferences instance with an in-memory map, filled once from getAll() in the
 * constructor, that answers every typed getter. Changes go through PrefsEditor: its put methods
 * stage only values that differ from the cached one, and commit hands the staged map to
 * applyChanges. applyChanges updates the cache, sets the dirty flag and tells each registered
 * listener about each changed key. Nothing reaches storage until flush writes the whole cache
 * through one SharedPreferences editor and removes stored keys that are no longer cached. Store
 * methods lock on the store instance and editor methods on the editor.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * In-process SharedPreferences cache. Loads all preferences once at startup,
 * keeps changes in memory and writes them back to the real SharedPreferences
 * on flush, and provides thread-safe access with change notifications.
 */
public final class PrefsStore {
    /**
     * Listeners are weak keys, so a listener that nothing else references can drop out without
     * removeListener; the value is always the shared PRESENT marker, making the map work as a weak
     * set.
     */
    private final WeakHashMap listeners;
    private SharedPreferences prefs;
    private static final Object PRESENT;
    /**
     * Maps each key to a boxed String, Integer, Long, Float or Boolean, either as loaded or as put
     * by an editor; every getter and flush read from here.
     */
    private Map values;
    private boolean debugLogging = false;
    /**
     * Set by applyChanges for any non-empty change map and cleared only after flush commits; while
     * it is false, flush writes nothing.
     */
    private boolean dirty = false;

    public PrefsStore(final SharedPreferences delegate, final String name) {
        super();
        this.listeners = new WeakHashMap();
        this.prefs = delegate;
        // Editors read values without the store lock, so the map locks each access itself.
        this.values = Collections.synchronizedMap(delegate.getAll());
        // When name is "prefsReport" and more than 330 entries were loaded, both the cache and the
        // stored file are emptied; commit is synchronous, so the file is cleared before the
        // constructor returns. Other names keep everything that was loaded.
        if (name.equals("prefsReport") && this.values.size() > 330) {
            this.values.clear();
            final Set<String> keys = this.prefs.getAll().keySet();
            final SharedPreferences.Editor editor = this.prefs.edit();
            final Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                editor.remove(it.next());
            }
            editor.commit();
        }
    }
    static {
        PRESENT = new Object();
    }

    /**
     * The default is returned only when the key is absent; a value stored under another boxed type
     * makes the cast throw ClassCastException instead of falling back. The other getters follow
     * the same pattern.
     */
    public final float getFloat(final String key, final float defaultValue) {
        if (this.debugLogging) {
            Log.v("wtf", "getFloat called  " + key);
        }
        synchronized (this) {
            final Object value = this.values.get(key);
            float floatValue = defaultValue;
            if (value != null) {
                floatValue = (float) value;
            }
            return floatValue;
        }
    }

    public final int getInt(final String key, final int defaultValue) {
        if (this.debugLogging) {
            Log.v("wtf", "getInt called  " + key);
        }
        synchronized (this) {
            final Object value = this.values.get(key);
            int intValue = defaultValue;
            if (value != null) {
                intValue = (int) value;
            }
            return intValue;
        }
    }

    public final String getString(final String key, final String defaultValue) {
        if (this.debugLogging) {
            Log.v("wtf", "getString called  " + key);
        }
        synchronized (this) {
            final Object value = this.values.get(key);
            String result = defaultValue;
            if (value != null) {
                result = (String) value;
            }
            return result;
        }
    }

    /**
     * Writes the cached values back to the underlying preferences if anything changed.
     */
    public final void flush() {
        // Holding the store lock keeps applyChanges from changing the cache while it is being
        // written out.
        synchronized (this) {
            if (this.dirty) {
                final SharedPreferences.Editor editor = this.prefs.edit();
                // Every cached entry is written, not just the changed ones; a value of any type
                // other than the five checked gets no put.
                for (String key : (Set<String>) this.values.keySet()) {
                    final Object value = this.values.get(key);
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                        continue;
                    }
                    if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                        continue;
                    }
                    if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                        continue;
                    }
                    if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                        continue;
                    }
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    }
                }
                // Keys still in storage but gone from the cache, after an editor remove was
                // committed, are deleted here, so the stored file ends up mirroring the cache.
                final Set<String> storedKeys = this.prefs.getAll().keySet();
                final Set cachedKeys = this.values.keySet();
                for (String key : storedKeys) {
                    if (!cachedKeys.contains(key)) {
                        editor.remove(key);
                    }
                }
                // commit writes synchronously on the calling thread before dirty is cleared.
                editor.commit();
                this.dirty = false;
            }
        }
    }

    public final void addListener(final OnKeyChangedListener l) {
        synchronized (this) {
            this.listeners.put(l, PRESENT);
        }
    }

    /**
     * Receives the pending map from PrefsEditor.commit; an empty map leaves dirty unchanged and
     * notifies nobody.
     */
    public final void applyChanges(final Map changes) {
        synchronized (this) {
            for (String key : (Set<String>) changes.keySet()) {
                this.dirty = true;
                final Object value = changes.get(key);
                // an editor instance as value marks a removed key
                if (value instanceof PrefsEditor) {
                    this.values.remove(key);
                    continue;
                }
                this.values.put(key, value);
            }
            // Copying the listeners first lets a callback add or remove listeners without
            // disturbing this loop, and the copy keeps them strongly reachable while notifying.
            final HashSet snapshot = new HashSet(this.listeners.keySet());
            // Every listener hears about every key in the change map, removed keys included, one
            // key at a time; the callbacks run while the store lock is held.
            for (String key : (Set<String>) changes.keySet()) {
                for (OnKeyChangedListener listener : (HashSet<OnKeyChangedListener>) snapshot) {
                    if (listener != null) {
                        listener.onKeyChanged(key);
                    }
                }
            }
        }
    }

    /**
     * Reflects the cache only, so a key removed through a committed editor reports false even
     * before flush.
     */
    public final boolean containsKey(final String key) {
        synchronized (this) {
            return this.values.keySet().contains(key);
        }
    }

    public final boolean getBoolean(final String key, final boolean defaultValue) {
        if (this.debugLogging) {
            Log.v("wtf", "getBoolean called  " + key);
        }
        synchronized (this) {
            final Object value = this.values.get(key);
            boolean booleanValue = defaultValue;
            if (value != null) {
                booleanValue = (boolean) value;
            }
            return booleanValue;
        }
    }

    /**
     * Unlike the other getters this one has no default parameter: an absent key gives 0.
     */
    public final long getLong(final String key) {
        if (this.debugLogging) {
            Log.v("wtf", "getLong called  " + key);
        }
        synchronized (this) {
            final Object value = this.values.get(key);
            long longValue = 0L;
            if (value != null) {
                longValue = (long) value;
            }
            return longValue;
        }
    }

    /**
     * Each call returns a new editor with its own pending map; nothing reaches the cache until
     * that editor's commit.
     */
    public final PrefsEditor edit() {
        return new PrefsEditor(this);
    }

    public final void removeListener(final OnKeyChangedListener listener) {
        synchronized (this) {
            this.listeners.remove(listener);
        }
    }

    public interface OnKeyChangedListener {
        void onKeyChanged(final String key);
    }

    /**
     * Inner class: the put methods compare against the enclosing store's cache through
     * PrefsStore.this, while commit goes through the store field set in the constructor.
     */
    final class PrefsEditor {
        private final Map pending;
        PrefsStore store;

        public PrefsEditor(final PrefsStore store) {
            super();
            this.pending = new HashMap(5);
            this.store = store;
        }

        public final PrefsEditor remove(final String key) {
            synchronized (this) {
                // The editor itself becomes the value, which applyChanges treats as a removal; a
                // later staged put for the same key in this editor replaces the marker.
                this.pending.put(key, this);
            }
            return this;
        }

        public final PrefsEditor putFloat(final String key, final float newValue) {
            synchronized (this) {
                final Object value = PrefsStore.this.values.get(key);
                // A put is dropped when the cached value already equals it. The boxed comparison
                // is type-sensitive, so a cached Integer 5 does not equal Long 5 and putLong
                // stages it. Because the check reads the cache and not pending, remove followed by
                // a put of the cached value leaves the removal staged.
                if (value == null || !value.equals(newValue)) {
                    this.pending.put(key, newValue);
                }
            }
            return this;
        }

        public final PrefsEditor putInt(final String key, final int newValue) {
            synchronized (this) {
                final Object value = PrefsStore.this.values.get(key);
                if (value == null || !value.equals(newValue)) {
                    this.pending.put(key, newValue);
                }
            }
            return this;
        }

        public final PrefsEditor putLong(final String key, final long newValue) {
            synchronized (this) {
                final Object value = PrefsStore.this.values.get(key);
                if (value == null || !value.equals(newValue)) {
                    this.pending.put(key, newValue);
                }
            }
            return this;
        }

        public final PrefsEditor putString(final String key, final String newValue) {
            synchronized (this) {
                final Object value = PrefsStore.this.values.get(key);
                if (value == null || !value.equals(newValue)) {
                    this.pending.put(key, newValue);
                }
            }
            return this;
        }

        public final PrefsEditor putBoolean(final String key, final boolean newValue) {
            synchronized (this) {
                final Object value = PrefsStore.this.values.get(key);
                if (value == null || !value.equals(newValue)) {
                    this.pending.put(key, newValue);
                }
            }
            return this;
        }

        /**
         * Applies the pending map to the cache at once but leaves pending as it is, so a second
         * commit of the same editor applies it again; the result is false in every case.
         */
        public final boolean commit() {
            synchronized (this) {
                this.store.applyChanges(this.pending);
            }
            return false;
        }
    }
}
