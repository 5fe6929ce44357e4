package state;

public class StateOrder {
    // XMiner's states in order: stopped, connecting, preparing, mining, device error, unable to connect
    public static final int[] ORDER = {1, 2, 3, 4, 5, 6};

    public static int position(int state) {
        for(int i = 0; i < ORDER.length; i++) {
            if(ORDER[i] == state) return i;
        }
        return -1;
    }
}
