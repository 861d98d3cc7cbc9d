package com.fenritia.cloudsleep.referral
