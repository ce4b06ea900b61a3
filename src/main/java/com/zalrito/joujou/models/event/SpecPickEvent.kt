/*
 * Wraps one GoodsSpec in a read-only property that the constructor sets once.
 */
package com.zalrito.joujou.models.event

import com.zalrito.joujou.models.GoodsSpec

class SpecPickEvent(val spec: GoodsSpec)
