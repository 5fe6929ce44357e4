package state;

public class StateOrder {
    // XMiner's states in order: stopped, connecting, preparing, mining, device error, unable to connect;
    // a state's position counts from 0, -1 for no state
    public static int position(int state) {
        return (state >= 1 && state <= 6) ? state - 1 : -1;
    }
}
