/*
 * Mutable account and password pair. Being Serializable, it can travel in an Intent extra or a
 * Bundle, and the fixed serialVersionUID keeps serialized forms readable while the fields stay
 * compatible.
 */
package com.welmelin.android.common.bo;

import java.io.Serializable;

/**
 * An account name and password, passed between the credentials screens.
 */
public class UserCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account;
    private String password;

    public UserCredential(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
