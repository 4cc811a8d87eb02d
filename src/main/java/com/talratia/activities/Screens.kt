/*
 * Four screen classes that take all their app-state and location behaviour from NciActivity.
 */
package com.talratia.activities

// The screens LocatorActivity opens; nothing in them is called from it.

class CheckIn : NciActivity()

class StoreInfo : NciActivity()

class CheckInConfirmation : NciActivity()

class LicensePreview : NciActivity()
