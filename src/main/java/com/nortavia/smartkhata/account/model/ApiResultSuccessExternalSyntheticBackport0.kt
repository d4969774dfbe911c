/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.nortavia.smartkhata.account.model

class ApiResultSuccessExternalSyntheticBackport0 {
}
