print("main v2")
