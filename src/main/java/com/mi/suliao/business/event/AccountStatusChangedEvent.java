/*
 * Immutable event carrying whether the account is closed, read back through getAccountStatus().
 */
package com.mi.suliao.business.event;

public class AccountStatusChangedEvent {
    private boolean isAccountClosed;

    public AccountStatusChangedEvent(boolean isAccountClosed) {
        this.isAccountClosed = false;
        this.isAccountClosed = isAccountClosed;
    }

    public boolean getAccountStatus() {
        return this.isAccountClosed;
    }
}
