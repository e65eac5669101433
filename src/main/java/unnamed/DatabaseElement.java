/*
 * Holds the cache database's record for one cached resource: its key, MIME type, access and
 * modification times, expiry, the entity tags seen for it, and whether the resource answered 404.
 * Fields are public and are also exposed through plain getters and setters. Each constructor
 * creates an empty eTag list, which grows only through addETag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseElement {
    public String key;
    public String mimeType;
    public long lastAccessTime;
    public long lastModifiedTime;
    public long validUntil;
    public List<String> eTags;
    public boolean code404;

    /**
     * Starts with an empty MIME type, zero times and no 404, so a record built from just a key
     * reads as having nothing known yet.
     */
    public DatabaseElement(String key) {
        this.key = key;
        mimeType = "";
        lastAccessTime = 0L;
        lastModifiedTime = 0L;
        validUntil = 0L;
        code404 = false;
        eTags = new ArrayList<>();
    }

    /**
     * Every scalar field comes from the arguments, but the eTag list still starts empty and is
     * filled only through addETag.
     */
    public DatabaseElement(String key, String mimeType, long lastAccessTime, long lastModifiedTime, long validUntil, boolean code404) {
        this.key = key;
        this.mimeType = mimeType;
        this.lastAccessTime = lastAccessTime;
        this.lastModifiedTime = lastModifiedTime;
        this.validUntil = validUntil;
        this.code404 = code404;
        eTags = new ArrayList<>();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public boolean isCode404() {
        return code404;
    }

    public void setCode404(boolean code404) {
        this.code404 = code404;
    }

    public void addETag(String eTag) {
        eTags.add(eTag);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this record.
     */
    public List<String> getETags() {
        return eTags;
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal when key, MIME type, last-modified time and the eTags, in any
        // order, all match; access time, validUntil and the 404 flag are not compared. Both
        // records' own lists are sorted in place first, so a comparison reorders them, e.g. [b, a]
        // becomes [a, b].
        if (obj instanceof DatabaseElement) {
            DatabaseElement other = (DatabaseElement)obj;
            List<String> thisETags = this.getETags();
            List<String> otherETags = other.getETags();

            Collections.sort(thisETags);
            Collections.sort(otherETags);

            return  this.key.equals(other.getKey()) &&
                    this.mimeType.equals(other.getMimeType()) &&
                    this.lastModifiedTime == other.getLastModifiedTime() &&
                    thisETags.equals(otherETags);
        }

        // For a non-DatabaseElement argument this is Object's identity comparison.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // One header line with key and MIME type, then a tab-indented line for each field and for
        // each eTag.
        StringBuilder sb = new StringBuilder(String.format("DatabaseElement %s (%s)\n", key, mimeType));

        sb.append("\t"); sb.append("lastAccessTime =>"); sb.append(lastAccessTime); sb.append("\n");
        sb.append("\t"); sb.append("lastModifiedTime =>"); sb.append(lastModifiedTime); sb.append("\n");
        sb.append("\t"); sb.append("validUntil =>"); sb.append(validUntil); sb.append("\n");
        if (eTags.size() >= 0) {
            for (String eTag : eTags) {
                sb.append("\t"); sb.append("eTag =>"); sb.append(eTag); sb.append("\n");
            }
        } else {
            sb.append("\t"); sb.append("eTag not found"); sb.append("\n");
        }
        sb.append("\t"); sb.append("code404 =>"); sb.append(code404); sb.append("\n");

        return sb.toString();
    }
}
