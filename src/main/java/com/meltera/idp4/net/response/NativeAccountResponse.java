/*
 * Account response holding a list of NativeAccountBean entries, beside the fields inherited from
 * BaseAccountResponse.
 */
package com.meltera.idp4.net.response;

import java.util.ArrayList;

public class NativeAccountResponse extends BaseAccountResponse{

    private ArrayList<NativeAccountBean> accounts;

    public ArrayList<NativeAccountBean> getAccounts() {
        return accounts;
    }

    public void setAccounts(ArrayList<NativeAccountBean> accounts) {
        this.accounts = accounts;
    }

}
