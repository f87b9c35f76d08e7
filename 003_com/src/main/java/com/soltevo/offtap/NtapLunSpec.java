/*
 * Holds a fixed description of a LUN: its name, volume, type and size in MB, plus an optional
 * space reserve, comment, prefix size and class. Callers pass the four required values to the
 * Builder, chain any optional setters, then call build. build copies every Builder field into this
 * object's final fields, so any optional value never set stays null.
 */
package com.soltevo.offtap;

public class NtapLunSpec {
    private final String lunName;
    private final String volumeName;
    private final String type;
    private final long sizeInMB;
    /**
     * Null unless the Builder's spaceReserve setter was called with a value.
     */
    private final SpaceReserve spaceReserve;
    private final String comment;  // default is no comment
    private final Integer prefixSize;
    private final String lunClass;

    private NtapLunSpec(Builder builder) {
        lunName = builder.lunName;
        volumeName = builder.volName;
        this.type = builder.type;
        this.sizeInMB = builder.sizeInMB;
        this.spaceReserve = builder.spaceReserve;
        this.comment  = builder.comment;
        this.prefixSize = builder.prefixSize;
        this.lunClass = builder.lunClass;
    }

    public String getLunName() {
        return lunName;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getType() {
        return type;
    }

    public long getSizeInMB() {
        return sizeInMB;
    }

    public SpaceReserve getSpaceReserve() {
        return spaceReserve;
    }

    public String getComment() {
        return comment;
    }

    public Integer getPrefixSize() {
        return prefixSize;
    }

    public String getLunClass() {
        return lunClass;
    }

    // for builder pattern, see Chapter Two, item#2 in Effective Java.
    public static class Builder {
        // Required parameters
        private final String lunName;
        private final String volName;
        private final String type;
        private final long sizeInMB;
        private SpaceReserve spaceReserve;
        // default is no comment
        private String comment;
        private Integer prefixSize;
        private String lunClass;

        
        /**
         * The name is trimmed only when it begins with "/vol/" plus volName; a null name is kept
         * as null.
         */
        public Builder(String name, String volName, String type, long sizeInMB) {
            // removes volume path on Lun name if present
            if(name != null && name.startsWith("/vol/" + volName)){
               // Cuts the volume prefix and the one character after it, so "/vol/v1/lun0" with
               // volName "v1" gives "lun0" (prefix length 7, plus 1, leaves substring(8)).
               name =name.substring(("/vol/" + volName).length() + 1);
            }
            this.lunName = name;
            this.volName = volName;
            this.type = type;
            this.sizeInMB = sizeInMB;
        }

        public Builder spaceReserve(SpaceReserve val) {
            spaceReserve = val;
            return this;
        }

        public Builder comment(String val) {
            comment = val;
            return this;
        }

        public Builder prefixSize(Integer val) {
            prefixSize = val;
            return this;
        }

        public Builder lunClass(String val) {
            lunClass = val;
            return this;
        }

        /**
         * Each call returns a new spec from the Builder's current values, so one Builder can
         * produce several specs.
         */
        public NtapLunSpec build() {
            return new NtapLunSpec(this);
        }
    }

    @Override
    public String toString(){
      StringBuilder builder = new StringBuilder(lunName);
      builder.append(" in volume ").append(volumeName);
      builder.append(" of ").append(this.sizeInMB).append(" MB");
      builder.append(" with space reserve: ").append(this.spaceReserve);
      return builder.toString();
    }
}
