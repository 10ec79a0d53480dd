package com.synoria.datemyfriend.ui.chat

import com.synoria.datemyfriend.domain.badges.UseCaseBadges
import com.synoria.datemyfriend.domain.badges.UseCaseBadgesImplements
import com.synoria.datemyfriend.domain.chat.ChatServiceImplement
import com.synoria.datemyfriend.domain.chat.UseCaseChat
import com.synoria.datemyfriend.domain.profile.ProfileServiceImplements
import com.synoria.datemyfriend.domain.profile.UseCaseProfile

class InjectObject {

    companion object {
        /**
         * Each provider builds a new instance on every call. Nothing is cached, so callers that
         * need shared state must keep their own reference.
         */
        fun provideProfileService(): UseCaseProfile {
            return ProfileServiceImplements()
        }
        fun provideBadgesService(): UseCaseBadges {
            return UseCaseBadgesImplements()
        }
        fun provideChatService(): UseCaseChat {
            return ChatServiceImplement()
        }


    }

}
