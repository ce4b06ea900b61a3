/*
 * Wraps one UserProfile in a read-only property that the constructor sets once.
 */
package com.zalrito.joujou.models.event

import com.zalrito.joujou.models.UserProfile

class UserProfileEvent(val profile: UserProfile)
