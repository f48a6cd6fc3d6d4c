package com.meltera.idp4.domain;

/**
 * Body of the password change; each value is encrypted by the caller.
 */
public class ModifyBean {

    private String oldPwd;
    private String newPwd;
    private String reNewPwd;

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public void setReNewPwd(String reNewPwd) {
        this.reNewPwd = reNewPwd;
    }
}
