/*
 * Keeps sets of image names: base, unseen and marked names, their union in all, and a
 * caller-supplied originals map. It also builds a set of variant names for each decoded key. The
 * constructor merges the three sets so that a base name is never also unseen or marked, and no
 * name is both unseen and marked. It drops the duplicates and, for English, deletes their files.
 * Most methods are synchronized on the pool. The add and remove methods keep all and variants in
 * step with the sets, and settle a name found in both unseen and marked by a coin flip that
 * deletes the losing copy's file.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuestionPool {
    private Set keys;
    private Set unseen;
    private Map variants;
    private Set marked;
    private Map originals;
    private Set base;
    private Set all;
    private Context context;

    public QuestionPool(Context context, Set keys, Map originals, Set base, Set unseen, Set marked, String language) {
        this.context = context;
        this.keys = keys;
        this.originals = originals;
        this.base = base;
        this.unseen = unseen;
        this.marked = marked;
        List dropFromUnseen = new ArrayList(2);
        List dropFromMarked = new ArrayList(2);
        // The set is sized at total / 0.70, so 70 names gives 100. This keeps the filled set under
        // the default 0.75 load factor, so adding them triggers no resize.
        double capacity = (double)(base.size() + unseen.size() + marked.size()) / 0.70D;
        this.all = new HashSet((int)capacity);
        this.all.addAll(this.base);
        Iterator iterator = unseen.iterator();

        String name;
        // An unseen name already present here can only have come from base, so it is queued for
        // removal from unseen.
        while(iterator.hasNext()) {
            name = (String)iterator.next();
            if(!this.all.contains(name)) {
                this.all.add(name);
            } else {
                dropFromUnseen.add(name);
            }
        }

        iterator = marked.iterator();

        double chance;
        while(iterator.hasNext()) {
            name = (String)iterator.next();
            if(!this.all.contains(name)) {
                this.all.add(name);
            } else if(this.isBase(name)) {
                dropFromMarked.add(name);
            } else {
                // duplicate in both sets: keep it in one of them at random
                chance = Math.random();
                // A Math.random result below 0.5 keeps the unseen copy; otherwise the marked copy
                // is kept.
                if(chance < 0.5D) {
                    dropFromMarked.add(name);
                } else {
                    dropFromUnseen.add(name);
                }
            }
        }

        // Removals run after the loops so the sets are not changed while being iterated. Files are
        // deleted only for language "en": internal files for unseen names and external files for
        // marked names.
        iterator = dropFromUnseen.iterator();

        while(iterator.hasNext()) {
            name = (String)iterator.next();
            unseen.remove(name);
            if(language.equals("en")) {
                StorageHelper.deleteInternalFile(context, name);
            }
        }

        iterator = dropFromMarked.iterator();

        while(iterator.hasNext()) {
            name = (String)iterator.next();
            marked.remove(name);
            if(language.equals("en")) {
                StorageHelper.deleteExternalFile(context, name);
            }
        }

        capacity = (double)(base.size() + unseen.size() + marked.size()) / 0.70D;
        this.variants = new HashMap((int)capacity);
        StringBuilder builder = new StringBuilder();
        iterator = keys.iterator();

        // Creates one empty variant set per distinct decoded key; names that decode alike share a
        // set.
        while(iterator.hasNext()) {
            name = (String)iterator.next();
            String key = AppHelper.decodeUnderscoresInto(name, builder);
            if(!this.variants.keySet().contains(key)) {
                this.variants.put(key, new HashSet(3));
            }
        }

        iterator = this.all.iterator();

        // Every name in all must decode to a key created above, because the fetched set is used
        // without a null check.
        while(iterator.hasNext()) {
            name = (String)iterator.next();
            String key = AppHelper.decodeUnderscoresInto(name, builder);
            ((Set)this.variants.get(key)).add(name);
        }

    }

    public final synchronized int unseenCount() {
        return this.unseen.size();
    }

    /**
     * Returns the names in originals[key] that are not among the key's variants, shuffled and cut
     * to count. For example, originals {a,b,c,d} with variants {a} yields two of b, c and d in
     * random order. Returns null if either map lacks the key; a count of 0 or less gives an empty
     * list.
     */
    public final List pickDistractors(String key, int count) {
        Set originalSet = (Set)this.originals.get(key);
        Set variantSet = (Set)this.variants.get(key);
        List result = new ArrayList(2);
        if(originalSet != null && variantSet != null) {
            Iterator iterator = originalSet.iterator();

            while(iterator.hasNext()) {
                String name = (String)iterator.next();
                if(!variantSet.contains(name)) {
                    result.add(name);
                }
            }

            Collections.shuffle(result);

            while(result.size() > count) {
                result.remove(result.size() - 1);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * An empty argument returns every known name. Otherwise it returns the variant names of each
     * item's name, concatenated in order, so a repeated item repeats its variants and unknown
     * names add nothing.
     */
    public final List variantsFor(List items) {
        List result;
        if(items.size() == 0) {
            result = new ArrayList(this.all.size());
            Iterator iterator = this.all.iterator();

            while(iterator.hasNext()) {
                String name = (String)iterator.next();
                result.add(name);
            }
        } else {
            result = new ArrayList(items.size() * 2);
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                String itemName = ((ImageItem)itemIterator.next()).name;
                Set set = (Set)this.variants.get(itemName);
                if(set != null) {
                    Iterator iterator = set.iterator();

                    while(iterator.hasNext()) {
                        String name = (String)iterator.next();
                        result.add(name);
                    }
                }
            }
        }

        return result;
    }

    public final synchronized boolean isKnown(String name) {
        return this.all.contains(name);
    }

    public final synchronized int markedCount() {
        return this.marked.size();
    }

    public final synchronized boolean isUnseen(String name) {
        return this.unseen.contains(name);
    }

    public final synchronized int baseCount() {
        return this.base.size();
    }

    public final synchronized boolean isMarked(String name) {
        return this.marked.contains(name);
    }

    public final synchronized int keyCount() {
        return this.keys.size();
    }

    public final synchronized boolean isBase(String name) {
        return this.base.contains(name);
    }

    public final synchronized List keyList() {
        ArrayList result = new ArrayList();
        Iterator iterator = this.keys.iterator();

        while(iterator.hasNext()) {
            String name = (String)iterator.next();
            result.add(name);
        }

        return result;
    }

    public final synchronized List variantList(String key) {
        ArrayList empty = new ArrayList(1);
        // Returns a copy of the set, so callers can change the list freely; an unknown key gives
        // an empty list.
        return this.variants.get(key) == null?empty:new ArrayList((Collection)this.variants.get(key));
    }

    public final synchronized int totalCount() {
        return this.all.size();
    }

    public final synchronized String randomVariant(String key) {
        Set set = (Set)this.variants.get(key);
        if(set != null) {
            // Picks a uniform index below the set size and walks the iterator to it. With size 3
            // and a random value of 0.7, the index is 2, the third name. An empty set ends the
            // walk at once and returns null.
            int target = (int)(Math.random() * set.size());
            int index = 0;
            Iterator iterator = set.iterator();

            while(iterator.hasNext()) {
                String name = (String)iterator.next();
                if(index == target) {
                    return name;
                }

                ++index;
            }

            return null;
        } else {
            return null;
        }
    }

    public final synchronized int originalCount(String key) {
        // An unknown key counts as 1 here, unlike baseSize, which returns 0 for the same case.
        return this.originals.get(key) != null?((Set)this.originals.get(key)).size():1;
    }

    public final synchronized List unseenList() {
        ArrayList result = new ArrayList(this.unseen.size());
        Iterator iterator = this.unseen.iterator();

        while(iterator.hasNext()) {
            String name = (String)iterator.next();
            result.add(name);
        }

        return result;
    }

    public final synchronized int variantCount(String key) {
        return this.variants.get(key) != null?((Set)this.variants.get(key)).size():0;
    }

    public final synchronized List markedList() {
        ArrayList result = new ArrayList(this.marked.size());
        Iterator iterator = this.marked.iterator();

        while(iterator.hasNext()) {
            String name = (String)iterator.next();
            result.add(name);
        }

        return result;
    }

    public final synchronized int baseSize(String key) {
        return this.originals.get(key) != null?((Set)this.originals.get(key)).size():0;
    }

    /**
     * Does nothing unless the name's decoded key already has a variant set. If the name is also
     * marked, one of its two memberships is dropped at random and that side's file is deleted, so
     * the name may end up only marked.
     */
    public final synchronized void addUnseen(String name) {
        String key = AppHelper.decodeUnderscores(name);
        if(this.variants.get(key) != null) {
            if(!((Set)this.variants.get(key)).contains(name)) {
                ((Set)this.variants.get(key)).add(name);
            }

            this.unseen.add(name);
            this.all.add(name);
            if(this.marked.contains(name)) {
                double chance = Math.random();
                if(chance > 0.5D) {
                    this.unseen.remove(name);
                    StorageHelper.deleteInternalFile(this.context, name);
                } else {
                    this.marked.remove(name);
                    StorageHelper.deleteExternalFile(this.context, name);
                }
            }
        }

    }

    /**
     * Mirrors addUnseen with the roles swapped. The coin flip is the same, so half the time the
     * marked entry just added is removed again.
     */
    public final synchronized void addMarked(String name) {
        String key = AppHelper.decodeUnderscores(name);
        if(this.variants.get(key) != null) {
            if(!((Set)this.variants.get(key)).contains(name)) {
                ((Set)this.variants.get(key)).add(name);
            }

            this.marked.add(name);
            this.all.add(name);
            if(this.unseen.contains(name)) {
                double chance = Math.random();
                if(chance > 0.5D) {
                    this.unseen.remove(name);
                    StorageHelper.deleteInternalFile(this.context, name);
                } else {
                    this.marked.remove(name);
                    StorageHelper.deleteExternalFile(this.context, name);
                }
            }
        }

    }

    /**
     * The name stays in all and in its variant set while marked or base still holds it. The nested
     * isMarked and isBase calls re-enter the same lock, which Java monitors allow.
     */
    public final synchronized void removeUnseen(String name) {
        String key = AppHelper.decodeUnderscores(name);
        this.unseen.remove(name);
        if(!this.isMarked(name) && !this.isBase(name)) {
            if(this.variants.keySet().contains(key)) {
                ((Set)this.variants.get(key)).remove(name);
            }

            this.all.remove(name);
        }

    }

    /**
     * Same as removeUnseen, but the name is kept while it is still unseen or base.
     */
    public final synchronized void removeMarked(String name) {
        String key = AppHelper.decodeUnderscores(name);
        this.marked.remove(name);
        if(!this.isUnseen(name) && !this.isBase(name)) {
            if(this.variants.keySet().contains(key)) {
                ((Set)this.variants.get(key)).remove(name);
            }

            this.all.remove(name);
        }

    }
}
