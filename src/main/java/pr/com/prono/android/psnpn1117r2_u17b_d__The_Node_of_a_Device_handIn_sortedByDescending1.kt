package pr.com.prono.android
