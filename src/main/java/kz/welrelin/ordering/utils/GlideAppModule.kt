/*
 * Empty AppGlideModule subclass; it sets no Glide options of its own.
 */
package kz.welrelin.ordering.utils

import com.bumptech.glide.module.AppGlideModule

class GlideAppModule : AppGlideModule()
