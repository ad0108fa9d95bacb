/*
 * Declares one Retrofit call: a form-encoded POST of a purchase, answered by a PurchaseResponse.
 */
package com.solvivik.uwz.util;

import com.solvivik.uwz.model.PurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The app's backend
 */
public interface APIService {

    @FormUrlEncoded
    @POST
    Call<PurchaseResponse> postPurchaseData(@Url String url, @Field("productId") String productId,
                                            @Field("uniqueId") String uniqueId, @Field("token") String token,
                                            @Field("package") String packageName, @Field("store") String store);
}
