/*
 * Response carrying a list of BookMarketsList entries, read and replaced as a whole through its
 * getter and setter.
 */
package com.meltera.idp4.net.response;

import java.util.ArrayList;

public class BookMarketsRespponse extends BaseResponse {

  private ArrayList<BookMarketsList> bookmarkList;

  public ArrayList<BookMarketsList> getBookmarkList() {
    return bookmarkList;
  }

  public void setBookmarkList(ArrayList<BookMarketsList> bookmarkList) {
    this.bookmarkList = bookmarkList;
  }
}
