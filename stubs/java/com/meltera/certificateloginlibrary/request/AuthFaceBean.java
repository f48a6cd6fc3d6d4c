package com.meltera.certificateloginlibrary.request;

/**
 * Stand-in for the certificate-login library's request (not the real library): who is to be
 * verified, for CertificateLogin.authFace.
 */
public class AuthFaceBean {

    String idNumber;
    String realname;
    String username;
    // path of the face image file; authFace sends its content as Base64
    String image;

    public AuthFaceBean idNumber(String idNumber) {
        this.idNumber = idNumber;
        return this;
    }

    public AuthFaceBean realname(String realname) {
        this.realname = realname;
        return this;
    }

    public AuthFaceBean username(String username) {
        this.username = username;
        return this;
    }

    public AuthFaceBean image(String image) {
        this.image = image;
        return this;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getRealname() {
        return realname;
    }

    public String getUsername() {
        return username;
    }

    public String getImage() {
        return image;
    }
}
