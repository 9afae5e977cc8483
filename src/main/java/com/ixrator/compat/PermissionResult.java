/*
 * Empty package-private class with no fields or methods.
 */
package com.ixrator.compat;

final class PermissionResult
{
}
