package com.meltera.idp4.net.response;

import java.io.Serializable;

/**
 * One entry of BookMarketsRespponse.bookmarkList.
 */
public class BookMarketsList implements Serializable {
}
