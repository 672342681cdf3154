/*
 * Queues raw key events and replays them to the current Screen once per frame. pressKey and
 * releaseKey map each code to one bit and append it to a 30-entry queue, dropping events when
 * full; flush, run by MainCanvas before each tick, updates the held-key bitmap, sends direction
 * keys to listener.move and others to listener.setKey, then empties the queue.
 */
package unnamed;

public final class KeyState {
    /**
     * Bits 1, 2, 4 and 8 are the direction keys routed to move.
     */
    public int mask = 15;
    public Screen listener;
    private int keysbitmap;
    private int capacity = 30;
    // The high bit of an entry marks a press, a clear high bit a release.
    private int[] queue = new int[capacity];
    private int count;

    public final void pressKey(int keyCode, int action) {
        int key = this.mapKeyCode(action, keyCode);
        if (this.count < this.capacity) {
            this.queue[this.count++] = 0x80000000 | key;
        }
    }

    public final void releaseKey(int keyCode, int action) {
        int key = this.mapKeyCode(action, keyCode);
        if (this.count < this.capacity) {
            this.queue[this.count++] = key;
        }
    }

    public final void flush() {
        for (int n = 0; n < this.count; n++) {
            int keyCode = this.queue[n] & 0x7FFFFFFF;
            boolean pressed = (this.queue[n] & 0x80000000) != 0;
            // Codes that mapped to 0 still take a queue slot but are dropped here.
            if (keyCode != 0) {
                int key = keyCode;
                // Keypad 2, 8, 4 and 6 (bits 6, 12, 8, 10) fold into the same direction bits as
                // key codes -1 to -4.
                switch (keyCode) {
                    case 64:
                        key = 1;
                        break;
                    case 256:
                        key = 4;
                        break;
                    case 1024:
                        key = 8;
                        break;
                    case 4096:
                        key = 2;
                        break;
                }

                if (pressed) {
                    this.keysbitmap |= key;
                } else {
                    this.keysbitmap &= ~key;
                }

                if ((key & this.mask) != 0) {
                    int dx = 0;
                    int dy = 0;
                    // A released direction key calls move(0, 0).
                    if (pressed) {
                        switch (key & this.mask) {
                            case 1:
                                dy = -1;
                                break;
                            case 2:
                                dy = 1;
                                break;
                            case 4:
                                dx = -1;
                                break;
                            case 8:
                                dx = 1;
                                break;
                        }
                    }

                    this.listener.move(dx, dy);
                } else {
                    this.listener.setKey(key, pressed);
                }
            }
        }
        this.count = 0;
    }


    /**
     * Codes -1 to -4 give bits 0 to 3, digits bits 4 to 13 (53, keypad 5, gives 1 << 9), * and #
     * bits 14 and 15, -7 and -6 bits 21 and 22. Only codes matching none of these fall to FIRE and
     * GAME_A to GAME_D (8 to 12), giving bits 16 to 20; anything else returns 0.
     */
    private final int mapKeyCode(int action, int keyCode) {
        switch (keyCode) {
            default: {
                if (keyCode >= 48 && keyCode <= 57) {
                    return 1 << keyCode - 48 + 4;
                } else if (keyCode == 42) {
                    return 1 << 14;
                } else if (keyCode == 35) {
                    return 1 << 15;
                } else {
                    switch (keyCode) {
                        case -7:
                            return 1 << 21;
                        case -6:
                            return 1 << 22;
                    }

                    if (action >= 8 && action <= 12) {
                        return 1 << action + 8;
                    } else {
                        return 0;
                    }
                }
            }
            case -4:
            case -3:
            case -2:
            case -1:
                return 1 << -keyCode - 1;
        }
    }
}
