{"uid":"100042","session_key":"2.a7f3e1-100042","secret":"c0ffee42d00d","expires":0}
