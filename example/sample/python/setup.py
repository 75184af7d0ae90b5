from setuptools import setup

setup(
    name="sample",
    install_requires=["requests>=2.31", "click"],
)
