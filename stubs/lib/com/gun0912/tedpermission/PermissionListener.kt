// Stand-in for TedPermission 2.x's PermissionListener: the answer to one TedPermission check.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied(deniedPermissions: MutableList<String>?)
}
