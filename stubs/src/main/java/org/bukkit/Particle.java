// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit;

public enum Particle {
    DUST;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
