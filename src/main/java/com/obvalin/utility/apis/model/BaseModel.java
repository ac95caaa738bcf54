package com.obvalin.utility.apis.model;

import com.obvalin.retrofit2.CommonResponse;

/**
 * An answer of the maps API, read as the server's common answer.
 */
public class BaseModel extends CommonResponse {
}
