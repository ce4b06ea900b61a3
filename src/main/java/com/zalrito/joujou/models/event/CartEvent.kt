/*
 * An empty class with no members; its instances carry no state, so only their type tells them
 * apart.
 */
package com.zalrito.joujou.models.event

class CartEvent
