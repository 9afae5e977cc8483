/*
 * Empty marker interface that PermissionHelper checks for before it posts permission checks.
 */
package com.ixrator.compat;

public interface PermissionActivity
{
}
